package com.torralia.midi;

import com.torralia.yodi.MidiYodi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

/**
 * Receiver that forwards messages to one chosen MidiDevice. Messages are dropped while no open
 * device is set.
 */
public class SyntBroker implements Receiver {

	private MidiDevice _device;
	private Receiver   _receiver;
	
	public SyntBroker() {
	}
	
	public void setDevice(MidiDevice device) {
		
		try {
			// Silences and releases any previous device before switching, so a device is never
			// left open or sounding. If opening the new device fails, the broker is left with no
			// device; one that opens is kept, so close() releases it even without a receiver.
			close();
			
			if (!device.isOpen()) {
				device.open();
			}
			_device   = device;
			_receiver = device.getReceiver();

		} catch (MidiUnavailableException ex) {

			MidiYodi.showException(
					null,
					"Failed to open MIDI device: " + device.getDeviceInfo().getName(),
					ex, false);
		}
	}

	@Override
	public void close() {
		
		// reset() runs first because it needs the receiver and device that are released below.
		reset();
		
		if (_receiver != null) {
			_receiver.close();
			_receiver = null;
		}
		if (_device != null && _device.isOpen()) {
			_device.close();
			_device = null;
		}
	}

	/**
	 * Sends All Sounds Off and then All Controllers Off on all 16 channels, so held notes stop and
	 * controllers return to default. A timestamp of -1 means send immediately.
	 */
	public void reset() {
		
		if (_device != null
				&& _receiver != null
				&& _device.isOpen()) {
		
			// One message object is reused; each send happens before the next setMessage.
			ShortMessage sm = new ShortMessage();
			try {
				for (int i=0; i<16; i++) {
					sm.setMessage(ShortMessage.CONTROL_CHANGE, i, ShortMessageUtils.ALL_SOUNDS_OFF, 0);
					_receiver.send(sm, -1);

					sm.setMessage(ShortMessage.CONTROL_CHANGE, i, ShortMessageUtils.ALL_CONTROLLERS_OFF , 0);
					_receiver.send(sm, -1);
				}
			} catch (InvalidMidiDataException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void send(MidiMessage msg, long ts) {
	
		if (_device != null
				&& _receiver != null
				&& _device.isOpen()) {
			_receiver.send(msg, ts);
		}
	}

}
