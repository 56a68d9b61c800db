/*
 * Implements a reflection-based signal/slot mechanism in which a Signal forwards the same argument
 * list to other chained Signals and to Slots. Each Slot pairs a receiver object with a public
 * method that is looked up once by name and parameter types. Emitting walks chained signals first,
 * recursively, and then calls the signal's own slots in the order they were connected. Lookup and
 * call failures print stack traces and diagnostics instead of throwing, so callers only ever see a
 * null result.
 */
package belrenor.libj;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class SignalSlot {

    public static final class Slot {

        private final Object mReceiver;
        private final String mFnName;
        private final Class<?>[] mArgts;
        /**
         * Resolved once in the constructor and null if the lookup failed; exec then returns null
         * for every call without attempting an invocation.
         */
        private final Method mFn;

        public Slot(Object recver, String fnName, Class<?>[] argts) {
            mReceiver = recver;
            mFnName = fnName;
            mArgts = argts;
            mFn = tryGetMethod(recver, fnName, argts);
        }

        /**
         * A null result can mean either a failed call, a method that was not found, or a method
         * that returned null or void.
         */
        public Object exec(Object... args) {
            if (mFn == null)
                return null;
            try {
                // The varargs array becomes the method's argument list, so a wrong count or wrong
                // types surface as the IllegalArgumentException caught below.
                return mFn.invoke(mReceiver, args);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                execDiagnosis(args);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                execDiagnosis(args);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                execDiagnosis(args);
            }

            return null;
        }

        public Object getRecviver() {
            return mReceiver;
        }

        public String getMethodName() {
            return mFnName;
        }

        private static Method tryGetMethod(Object recver, String fnName,
                Class<?>[] argts) {
            Method fn = null;
            try {
                // getMethod matches only public methods, including inherited ones, whose parameter
                // types are exactly argts.
                fn = recver.getClass().getMethod(fnName, argts);
                fn.setAccessible(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (fn == null) {
                // print a stack trace showing where the failed lookup came from
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return fn;
        }

        private void execDiagnosis(Object... args) {
            // For expected types {String, Integer} this prints "expected args:java.lang.String,
            // java.lang.Integer, ", and an empty list prints "void".
            String msg = (mArgts.length == 0) ? "void" : "";
            for (Class<?> argt : mArgts)
                msg = msg + argt.getName() + ", ";
            System.out.println("expected args:" + msg);
            msg = (args.length == 0) ? "void" : "";
            for (Object arg : args)
                msg = msg + (arg == null ? "null" : arg.getClass().getName()) + ", ";
            System.out.println("received args:" + msg);
            // mFn is non-null here because exec returns before invoking when the lookup failed.
            System.out.println("fn:" + mFn.toString());
        }
    }

    public static final class Signal {

        public Class<?>[] getConstructParams() {
            return mArgts;
        }

        public Signal(Class<?>... argts) {
            // Copying the array keeps later changes to the caller's array from altering this
            // signal's parameter types.
            mArgts = new Class<?>[argts.length];

            int index = 0;
            for (Class<?> argt : argts)
                mArgts[index++] = argt;
        }

        public void emit(Object... args) {
            // Chained signals run first, each emitting fully before the next, and the slots of
            // this signal run after all of them.
            int signalCount = mSignals.size();
            for (int i = 0; i < signalCount; ++i) {
                mSignals.get(i).emit(args);
            }
            int slotCount = mSlots.size();
            for (int i = 0; i < slotCount; ++i) {
                mSlots.get(i).exec(args);
            }
        }

        public Object emitOnce(Object... args) {
            // Only a signal with exactly one slot is invoked; with zero or several slots nothing
            // is called, and chained signals are ignored either way.
            if (1 == mSlots.size())
                return mSlots.get(0).exec(args);
            else
                return null;
        }

        public void connect(Signal signal) {
            mSignals.add(signal);
        }

        public void disconnect(Signal signal) {
            mSignals.remove(signal);
        }

        public void connect(Slot slot) {
            mSlots.add(slot);
        }

        public Slot connect(Object recv, String fn) {
            // The receiver's method must take exactly this signal's parameter types, or the slot
            // is created with no method.
            Slot slot = new Slot(recv, fn, mArgts);
            mSlots.add(slot);
            return slot;
        }

        public void disconnect(Slot slot) {
            mSlots.remove(slot);
        }

        public void disconnectReceiver(Object obj) {
            int slotCount = mSlots.size();
            for (int i = 0; i < slotCount; ++i) {
                Slot slot = mSlots.get(i);
                // Only the first slot for this receiver is removed; the break also stops the loop
                // from indexing past the list after it shrinks.
                if (slot.getRecviver().equals(obj)) {
                    mSlots.remove(slot);
                    break;
                }
            }
        }

        public void disconnectAll() {
            mSlots.clear();
            mSignals.clear();
        }

        private final Class<?>[] mArgts;
        private final ArrayList<Slot> mSlots = new ArrayList<Slot>();
        private final ArrayList<Signal> mSignals = new ArrayList<Signal>();
    }
}
