package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Form plug-in base of a designer property dialog: confirming with the OK button hands the chosen
 * value back through {@link #returnData()}.
 */
public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {

	private static final String KEY_BTNOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without registering, the OK button's clicks never reach click() and returnData() never
		// runs.
		addClickListeners(KEY_BTNOK);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Any other control's click gets only the base handling.
		if (KEY_BTNOK.equals(((Control) evt.getSource()).getKey())) {
			returnData();
		}
	}

	/** Returns the dialog's value to the designer; runs when the person confirms. */
	protected abstract void returnData();
}
