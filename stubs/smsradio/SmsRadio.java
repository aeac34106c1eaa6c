/*
 * Stand-in for the phone's SMS radio, which can't be had in the emulator. Loaded by the launcher's
 * --impl option, it registers the "sms" scheme, so that Connector.open("sms://...") gives an
 * SmsConnection of this JVM.
 */
package smsradio;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsRadio extends ConnectorAdapter implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		return new SmsConnection(name);
	}
}
