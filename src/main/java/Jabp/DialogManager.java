package Jabp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParseException;

//  DialogManager class - modal dialog of labelled rows with a row of buttons below

class DialogManager extends Dialog implements ActionListener {
	// the last dialog's result; buttonFlag and buttonText are this dialog's own copies
	static boolean cb;
	static String cbtext;
	boolean buttonFlag;
	String buttonText;

	Panel rows, buttons;
	GridBagConstraints gbc;

	DialogManager(String title) {
		super(Jabp.fm, title, true);
		cb = buttonFlag = false;
		cbtext = buttonText = "Cancel";
		setFont(new Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize));

		rows = new Panel(new GridBagLayout());
		buttons = new Panel();
		add(rows, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 5, 2, 5);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				end("Cancel");
			}
		});
	}

	// a label in the first column and c in the second
	void addRow(String label, Component c) {
		gbc.gridwidth = 1;
		rows.add(new Label(label), gbc);
		addLine(c);
	}

	// c alone across the whole row
	void addLine(Component c) {
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		rows.add(c, gbc);
	}

	void addText(String label, String text) {
		addRow(label, new Label(text));
	}

	void addText(String text) {
		addLine(new Label(text, Label.LEFT));
	}

	void addCenteredText(String text) {
		addLine(new Label(text, Label.CENTER));
	}

	TextField addTextField(String label, String text) {
		TextField tf = new TextField(text, 15);
		addRow(label, tf);
		return tf;
	}

	TextField addTextFieldWithButton(String label, String text) {
		return addTextFieldWithButton(label, text, ">");
	}

	// the side button ends the dialog like any other button
	TextField addTextFieldWithButton(String label, String text, String buttonLabel) {
		Panel p = new Panel(new BorderLayout());
		TextField tf = new TextField(text, 15);
		Button b = new Button(buttonLabel);
		b.addActionListener(this);
		p.add(tf, BorderLayout.CENTER);
		p.add(b, BorderLayout.EAST);
		addRow(label, p);
		return tf;
	}

	Choice addChoice(String label) {
		Choice c = new Choice();
		addRow(label, c);
		return c;
	}

	void addChoiceItem(Choice c, String item) {
		c.add(item);
	}

	// an item that is not there leaves the selection as it is
	void setSelectedChoice(Choice c, String item) {
		c.select(item);
	}

	void setSelectedChoice(Choice c, int i) {
		if (i >= 0 && i < c.getItemCount())
			c.select(i);
	}

	String getSelectedChoiceString(Choice c) {
		return c.getSelectedItem();
	}

	int getSelectedChoiceIndex(Choice c) {
		return c.getSelectedIndex();
	}

	List addList(String label) {
		List l = new List(5);
		addRow(label, l);
		return l;
	}

	void addListItem(List l, String item) {
		l.add(item);
	}

	void selectListItem(List l, int i) {
		l.select(i);
	}

	boolean isListIndexSelected(List l, int i) {
		return l.isIndexSelected(i);
	}

	String getListItem(List l, int i) {
		return l.getItem(i);
	}

	CheckboxGroup addCheckboxGroup() {
		return new CheckboxGroup();
	}

	// the first box is selected when neither state is true
	void addCheckboxItem(String label, String label1, boolean state1, String label2, boolean state2, CheckboxGroup g) {
		Panel p = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.add(new Checkbox(label1, g, state1 || !state2));
		p.add(new Checkbox(label2, g, state2));
		addRow(label, p);
	}

	Checkbox getSelectedCheckbox(CheckboxGroup g) {
		return g.getSelectedCheckbox();
	}

	void addButton(String label) {
		Button b = new Button(label);
		b.addActionListener(this);
		buttons.add(b);
	}

	void addOKCancelButtons() {
		addButton("OK");
		addButton("Cancel");
	}

	void centerShow() {
		Dimension screen = Jabp.fm.screenSize;

		pack();
		setSize(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height));
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		end(e.getActionCommand());
	}

	// "Cancel", "X" and the close box count as cancel; the dialog hides so centerShow returns
	void end(String label) {
		cbtext = buttonText = label;
		cb = buttonFlag = !(label.equals("Cancel") || label.equals("X"));
		setVisible(false);
	}

	boolean checkButtons() {
		return buttonFlag;
	}

	String checkButtonText() {
		return buttonText;
	}

	String getUserText(TextField tf) {
		return tf.getText();
	}

	// grouped text such as "1,234.56" is read whole; empty or bad text gives 0.0
	double getUserDouble(TextField tf) {
		try {
			return NumberFormat.getInstance().parse(tf.getText().trim()).doubleValue();
		} catch (ParseException e) {
			return 0.0;
		}
	}
}
