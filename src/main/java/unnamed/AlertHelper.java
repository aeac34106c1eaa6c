/*
 * Builds LCDUI alerts with an empty title, mapping a numeric level to an alert type, and shows
 * modal error alerts on a Display kept in a static field; setDisplay must be called before
 * showError, which reads it.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AlertHelper {

	private static Display display = null;

	public static void setDisplay( Display display ){
		AlertHelper.display = display;
	}

	public static void showError(String errorMessage) {
		Alert errorAlert = createAlert(
									errorMessage,
									1,
									Alert.FOREVER,
									null
								);

		getDisplay().setCurrent(errorAlert);
	}

	public static Alert createAlert(
				String message,
				int level,
				int timeout,

				Image image){

		String title = "";

		AlertType alertType;
		// Level 1 gives ERROR, 2 INFO, 3 no type at all and any other value CONFIRMATION.
		switch(level){
			case 1:
				alertType = AlertType.ERROR;
				break;

			case 2:
				alertType = AlertType.INFO;
				break;

			case 3:
				alertType = null;
				break;

			default:
				alertType = AlertType.CONFIRMATION;
		}

		Alert alert = new Alert(
									title,
									message,
									image,
									alertType
								);

		alert.setTimeout(timeout);

		return alert;
	}

	private static Display getDisplay(){
		return display;
	}
}
