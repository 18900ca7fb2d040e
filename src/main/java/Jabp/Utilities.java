package Jabp;

//  Utilities class - date and colour conversion utilities

public class Utilities
{

// return a date as a number of days; one hour is added before dividing
// to allow for daylight saving differences

    static long dateToDays(java.util.Date d)
    {
  	return longToDays(d.getTime());
    }
	
    static long longToDays(long millis)
    {
	// Milliseconds since 1970 to day number. 23:30 on day 0 is 84,600,000 ms; adding 3,600,000
	// gives 88,200,000, which divides to day 1.
	return (millis + (60 * 60 * 1000)) / (24 * 60 * 60 * 1000);	
    }

    static String colorToString(int c)
    {
	int r, g, b;	

	// Expects c in 0 to 0xFFFFFF. For example, 0x123456 gives "18,52,86".
	r = c / 0x010000;
	
	c -= r*0x010000;
	
	g = c / 0x0100;
	
	c -= g*0x0100;
	
	b = c;

	return new StringBuffer().append(r).append(",").append(g).append(",").append(b).toString();
    }

    static int stringToColor(String s)
    {
	int firstComma, secondCommaOffset, r, g, b;	
	Integer i1;
	String s0;

	firstComma = s.indexOf(",");
	secondCommaOffset = s.substring(firstComma+1).indexOf(",");
	// With fewer than two commas the result is 0. Non-numeric parts or spaces make Integer.valueOf
	// throw NumberFormatException.
	if (firstComma < 0 || secondCommaOffset < 0)
	  return 0;

	s0 = s.substring(0,firstComma);
	i1 = Integer.valueOf(s0);
	r = i1.intValue();

	// secondCommaOffset is counted from just after the first comma, hence the firstComma+1 offsets.
	s0 = s.substring(firstComma+1,firstComma+1+secondCommaOffset);
	i1 = Integer.valueOf(s0);
	g = i1.intValue();

	s0 = s.substring(firstComma+1+secondCommaOffset+1);
	i1 = Integer.valueOf(s0);
	b = i1.intValue();

	return r * 0x010000 + g * 0x0100 + b;
    }
}
