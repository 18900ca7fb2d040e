package Jabp;

import java.awt.Button;
import java.awt.Panel;

//  FooterPanel class - two buttons side by side at the foot of a view

class FooterPanel extends Panel {
	Button button, cancelButton;

	FooterPanel(String label) {
		button = new Button(label);
		cancelButton = new Button("Cancel");
		add(button);
		add(cancelButton);
	}
}
