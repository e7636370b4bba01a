/*
 * Reads the system network policy XML through a root shell and builds a read-only map from uid
 * string to NetPolicy. A SAX handler picks out each uid-policy element, parses its numeric policy
 * attribute and turns the flag bits into one of four policies. All the work happens in the
 * constructor. Read, parse or parser-setup failures are logged and keep whatever entries were
 * gathered before the failure.
 */
package nextapp.sp.apps;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nextapp.sp.AppConstants;
import nextapp.shell.ShellProcess;
import nextapp.shell.ShellType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NetPolicyLoader {
    
    public enum NetPolicy {
        ALLOW,
        MOBILE_ONLY,
        WIFI_ONLY,
        DENY;

        /**
         * Only bits 0x10000 and 0x8000 are tested. Neither set gives ALLOW, 0x8000 alone gives
         * WIFI_ONLY, 0x10000 alone gives MOBILE_ONLY, and both give DENY. For example, 0x8000
         * fails the first test and passes the second.
         */
        private static NetPolicy fromFlags(int flags) {
            // Maps the restriction bits of a uid policy to a network policy.
            if ((flags & 0x18000) == 0) {
                return ALLOW;
            }

            if ((flags & 0x10000) == 0) {
                return NetPolicy.WIFI_ONLY;
            }

            if ((flags & 0x8000) == 0) {
                return NetPolicy.MOBILE_ONLY;
            }
            
            return NetPolicy.DENY;
        }
    };

    private final Map<String, NetPolicy> policies;
    
    public NetPolicyLoader() {
        // Entries are put from the parser callback; the map is wrapped read-only only after
        // parsing ends.
        Map<String, NetPolicy> map = Collections.synchronizedMap(new HashMap<String, NetPolicy>());
        
        try {
            InputStream in = ShellProcess.openStream(ShellType.ROOT, "cat /data/system/netpolicy.xml", ShellProcess.throwingListener);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(in, new DefaultHandler() {

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if ("uid-policy".equals(localName)) {
                        String uid = attributes.getValue("uid");
                        String policyValue = attributes.getValue("policy");
                        if (policyValue != null) {
                            try {
                                int policy = Integer.parseInt(policyValue);
                                // A uid-policy element with no uid attribute is still stored,
                                // under a null key.
                                map.put(uid, NetPolicy.fromFlags(policy));
                            } catch(NumberFormatException e) {
                                // Non-numeric policy values are skipped.
                            }
                        }
                    }
                }
                
            });
        } catch (IOException ioe) {
            Log.w(AppConstants.LOG_TAG, "Failed to load data.", ioe);
        } catch (ParserConfigurationException pce) {
            Log.w(AppConstants.LOG_TAG, "Failed to load data.", pce);
        } catch (SAXException se) {
            Log.w(AppConstants.LOG_TAG, "Failed to load data.", se);
        }
        
        // Runs even after a caught failure, so the map may be empty or partial but is never null.
        policies = Collections.unmodifiableMap(map);
    }
}
