/*
 * Tests SignalSlot.Signal, whose slots are receiver methods looked up by name and by the parameter
 * types given at construction. The tests expect emit to call chained signals before direct slots.
 * emitOnce should return a slot's result only when exactly one slot is connected.
 * disconnectReceiver should drop only the receiver's first slot, and slots that cannot be called
 * should be skipped or give null.
 */
package belrenor.libj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import belrenor.libj.SignalSlot.Signal;

public class SignalSlotTest {
	public static class Receiver {
		private final String mName;
		private final List<String> mLog;

		Receiver(String name, List<String> log) {
			mName = name;
			mLog = log;
		}

		/**
		 * Returns the receiver's name, so emitOnce results show which slot ran.
		 */
		public String onText(String text, Integer n) {
			mLog.add(mName + text + n);
			return mName;
		}

		public int length(String text) {
			return text.length();
		}
	}

	private final List<String> mLog = new ArrayList<String>();
	private final Receiver mA = new Receiver("a", mLog);
	private final Receiver mB = new Receiver("b", mLog);

	@Test
	public void emitReachesChainedSignalsFirstThenSlots() {
		Signal signal = new Signal(String.class, Integer.class);
		Signal chained = new Signal(String.class, Integer.class);
		signal.connect(mA, "onText");
		chained.connect(mB, "onText");
		// Connected after a's slot, yet its slot b is expected to run first.
		signal.connect(chained);
		signal.emit("x", 1);
		assertEquals(Arrays.asList("bx1", "ax1"), mLog);
	}

	@Test
	public void emitOnceAnswersOnlyForOneSlot() {
		Signal signal = new Signal(String.class, Integer.class);
		signal.connect(mA, "onText");
		assertEquals("a", signal.emitOnce("x", 1));
		signal.connect(mB, "onText");
		// With two slots the result is null, and the log shows that neither slot ran.
		assertNull(signal.emitOnce("x", 2));
		assertEquals(Arrays.asList("ax1"), mLog);
	}

	@Test
	public void disconnectsRemoveFirstSlotOfReceiverOrAll() {
		Signal signal = new Signal(String.class, Integer.class);
		Signal chained = new Signal(String.class, Integer.class);
		chained.connect(mB, "onText");
		signal.connect(chained);
		signal.connect(mA, "onText");
		signal.connect(mA, "onText");
		signal.connect(mB, "onText");
		signal.disconnectReceiver(mA);
		signal.emit("x", 1);
		// a's first slot is gone and its second one remains; the chained b still runs first.
		assertEquals(Arrays.asList("bx1", "ax1", "bx1"), mLog);

		mLog.clear();
		signal.disconnectAll();
		signal.emit("x", 2);
		assertTrue(mLog.isEmpty());
	}

	@Test
	public void failedSlotsGiveNullAndLeaveTheOthers() {
		Signal signal = new Signal(String.class, Integer.class);
		// Mistyped on purpose: no method onTxt exists, so this slot never runs and emit must carry
		// on to b.
		signal.connect(mA, "onTxt");
		signal.connect(mB, "onText");
		signal.emit("x", 1);
		assertEquals(Arrays.asList("bx1"), mLog);

		Signal length = new Signal(String.class);
		length.connect(mA, "length");
		// The slot throws NullPointerException on null; emitOnce is expected to give null instead
		// of passing the exception on.
		assertNull(length.emitOnce((Object) null));
	}
}
