package Jabp;

//  PasswordCheck class - ask for the file's password while the files load

class PasswordCheck extends Thread {

	PasswordCheck() {
		start();
	}

	public void run() {
		if (Jabp.password.equals(""))
			return;
		if (!Jabp.fm.checkPassword())
			System.exit(0);
	}
}
