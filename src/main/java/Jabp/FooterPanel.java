package Jabp;

import java.awt.Button;
import java.awt.Panel;

//  FooterPanel class - two buttons side by side at the foot of a view

class FooterPanel extends Panel {
	Button b1, b2;

	FooterPanel(String label) {
		b1 = new Button(label);
		b2 = new Button("Cancel");
		add(b1);
		add(b2);
	}
}
