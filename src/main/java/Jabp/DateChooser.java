/*
 * Shows a modal month grid in which the user moves between months, picks a day, and then closes
 * with OK or Cancel. The constructor builds the header, grid and buttons and calls showMonth.
 * Every button press reaches actionPerformed, which either closes the dialog with a result or
 * changes cal and redraws the grid. showDateChooser blocks until the dialog hides, and getDate
 * then reads the chosen day from cal.
 */
package Jabp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

//  DateChooser class - modal month calendar to pick a day

class DateChooser extends Dialog implements ActionListener {
	GregorianCalendar cal;	// the month shown and the chosen day
	Label month;
	Panel days;
	int result;

	DateChooser(Frame owner, GregorianCalendar initial) {
		super(owner, "Choose date", true);
		setFont(new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize));
		// Only year, month and day are copied, so month navigation never changes the caller's
		// calendar and any time of day is dropped.
		cal = new GregorianCalendar(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));

		Panel top = new Panel();
		top.add(newButton("<"));
		month = new Label("", Label.CENTER);
		top.add(month);
		top.add(newButton(">"));
		days = new Panel(new GridLayout(0, 7));
		Panel bottom = new Panel();
		bottom.add(newButton("OK"));
		bottom.add(newButton("Cancel"));
		add(top, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		showMonth();
	}

	Button newButton(String label) {
		Button b = new Button(label);
		b.addActionListener(this);
		return b;
	}

	// weekday header, then six weeks of day buttons with the chosen day highlighted
	void showMonth() {
		days.removeAll();
		month.setText(new SimpleDateFormat("MMMM yyyy").format(cal.getTime()));
		String[] names = new DateFormatSymbols().getShortWeekdays();
		int first = cal.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++)
			days.add(new Label(names[(first - 1 + i) % 7 + 1], Label.CENTER));

		GregorianCalendar c = (GregorianCalendar) cal.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// These are the blank cells before day 1: a month starting on a Wednesday (4) with Monday
		// first gives (4 - 2 + 7) % 7 = 2.
		int blanks = (c.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
		int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Forty-two cells, six weeks, hold any month, since at most six blanks plus 31 days is 37.
		for (int i = 0; i < 42; i++) {
			int d = i - blanks + 1;
			if (d < 1 || d > last) {
				days.add(new Label(""));
				continue;
			}
			Button b = newButton(String.valueOf(d));
			if (d == cal.get(Calendar.DAY_OF_MONTH))
				b.setBackground(new Color(Jabp.jp.colorCursor));
			days.add(b);
		}
		validate();
	}

	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		if (s.equals("OK") || s.equals("Cancel")) {
			result = s.equals("OK") ? 1 : 0;
			setVisible(false);
			return;
		}
		// Moving a month keeps the day where it can and otherwise takes the month's last day, so
		// 31 January becomes the last day of February.
		if (s.equals("<"))
			cal.add(Calendar.MONTH, -1);
		else if (s.equals(">"))
			cal.add(Calendar.MONTH, 1);
		else
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s));
		showMonth();
	}

	// 1 on OK, 0 on Cancel or the close box
	int showDateChooser() {
		Dimension screen = Jabp.fm.screenSize;

		pack();
		setSize(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height));
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
		setVisible(true);
		dispose();
		return result;
	}

	GregorianCalendar getDate() {
		return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 2, 0);
	}
}
