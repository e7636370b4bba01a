package nextapp.sp.hardware;

import android.telephony.SignalStrength;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Keeps a rolling buffer of recent radio signal strength information. This is useful for displaying
 * such information as graphs. 
 */
public final class SignalStrengths {

    /**
     * getLteDbm is looked up once by reflection and is null where the platform lacks it.
     */
    private static final Method lteDbmMethod;
    
    static {
        Method m = null;
        try {
            m = SignalStrength.class.getMethod("getLteDbm");
        } catch (NoSuchMethodException e) {
            // No such method
        }
        lteDbmMethod = m;
    }
    
    public enum SignalNetwork {
        NONE, GSM, CDMA, LTE
    }

    public static class SignalSample {
        public final SignalNetwork network;
        public final int dbm;

        private SignalSample(SignalNetwork network, int dbm) {
            this.network = network;
            this.dbm = dbm;
        }
    }

    /**
     * One slot per 2 seconds gives 80 × 2 = 160 seconds of history.
     */
    private static final int BUFFER_SIZE = 80;

    private static final SignalSample samples[] = new SignalSample[BUFFER_SIZE];
    /**
     * Always points at the most recently written slot.
     */
    private static int sampleIndex;

    private static long lastSampleTime;

    /**
     * Returns the dbM signal strength value a given number of samples ago.
     * 
     * @param index Number of samples ago, 0 being the most recent sample.
     * @return dbM signal strength.
     */
    public static int getDbmAgo(int index) {
        // Valid for index 0 to BUFFER_SIZE - 1. For example, sampleIndex 5 and index 10 give slot
        // (5 + 80 - 10) % 80 = 75. An empty slot reads as -150, the same value used for no signal.
        SignalSample s = samples[(sampleIndex + BUFFER_SIZE - index) % BUFFER_SIZE];
        if (s == null) {
            return -150;
        }
        return s.dbm;
    }
    
    /**
     * Records a sample read from a given {@link SignalStrength} object, filling one buffer slot
     * per 2 seconds elapsed since the previous sample (at least one).
     * 
     * @param signalStrength current signal strength
     */
    public static void recordSample(SignalStrength signalStrength) {
        SignalSample signalSample = readSignal(signalStrength);
        
        long now = System.currentTimeMillis();
        // Gaps are filled with the new sample: 7 s since the last sample gives 3 slots, capped at
        // 80 and never below 1. On the first call lastSampleTime is 0, so the whole buffer is
        // filled.
        int count = Math.max(1, (int) Math.min(BUFFER_SIZE, (now - lastSampleTime) / 2000l)); 
        for (int i = 0; i < count; ++i) {
            // The index is advanced before writing so it always names the latest sample.
            ++sampleIndex;
            int idx = sampleIndex % BUFFER_SIZE;
            samples[idx] = signalSample;
        }
        
        lastSampleTime = now;
    }
    

    /**
     * Returns the signal network type a given number of samples ago.
     * 
     * @param index Number of samples ago, 0 being the most recent sample.
     * @return SignalNetwork, or SignalNetwork.NONE if unknown.
     */
    public static SignalNetwork getNetworkAgo(int index) {
        SignalSample s = samples[(sampleIndex + BUFFER_SIZE - index) % BUFFER_SIZE];
        if (s == null) {
            return SignalNetwork.NONE;
        }
        return s.network;
    }

    /**
     * Retrieves the current radio signal strength signal.
     * 
     * @param signalStrength {@link SignalStrength} object to read signal from.
     * @return {@link SignalSample}, never null
     */
    public static SignalSample readSignal(SignalStrength signalStrength) {
        // -150 dBm serves throughout as the marker for no usable reading.
        if (signalStrength == null) {
            return new SignalSample(SignalNetwork.NONE, -150);
        }

        int dbm = -150;
        SignalNetwork signalNetwork = SignalNetwork.NONE;

        if (lteDbmMethod != null) {
            try {
                int ltedBm = ((Integer) lteDbmMethod.invoke(signalStrength)).intValue();
                // Only readings strictly between -150 and -10 dBm are accepted; anything else
                // leaves the LTE value unused.
                if (ltedBm < -10 && ltedBm > -150) {
                    dbm = ltedBm;
                    signalNetwork = SignalNetwork.LTE;
                } 
            } catch (IllegalAccessException e) {
                // No LTE value
            } catch (InvocationTargetException e) {
                // No LTE value
            }
        } 
        
        // dbm is still -150 only when the LTE value was missing or out of range.
        if (dbm == -150) {
            // No LTE dBm value
            
            if (signalStrength.isGsm()) {
                int g = signalStrength.getGsmSignalStrength();
                // Only values 0 - 31 are taken as valid
                if (g >= 0 && g <= 31) {
                    // Maps the 0 to 31 scale to dBm in steps of 2: 0 → -113, 31 → -51.
                    dbm = (g * 2) - 113;
                    signalNetwork = SignalNetwork.GSM;
                }
            } else {
                // Every non-GSM phone is read as CDMA, with the same valid range as LTE.
                int c = signalStrength.getCdmaDbm();
                if (c < -10 && c > -150) {
                    dbm = c;
                    signalNetwork = SignalNetwork.CDMA;
                }
            }
        }
        
        return new SignalSample(signalNetwork, dbm);
    }
}
