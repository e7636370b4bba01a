/*
 * Supplies a PackageRegistry holding the package statistics to callers.
 */
package nextapp.sp.ui.live;

import nextapp.sp.process.PackageRegistry;

public interface StatisticsSource {
    PackageRegistry getStatistics();
}
