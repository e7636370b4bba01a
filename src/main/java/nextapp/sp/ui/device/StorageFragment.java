/*
 * Lists storage as cards in three groups: the user volumes from StorageRoots, the /system, /data
 * and /cache paths, and every other mounted filesystem. loadData reads the mount table and volume
 * list and probes each path once into a MountInfo holding filesystem stats, existence and access.
 * It also indexes mounts by mount point and builds the set of paths the last group must skip.
 * buildContent then adds one card per entry, and each card's render step looks these maps up by
 * path to fill a table with path, access, usage and mount details. loadData must have filled the
 * maps before any card renders.
 */
package nextapp.sp.ui.device;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nextapp.sp.R;
import nextapp.sp.storage.FilesystemStats;
import nextapp.sp.storage.MountTable;
import nextapp.sp.storage.MountTable.MountEntry;
import nextapp.sp.storage.StorageRoot;
import nextapp.sp.storage.StorageRoots;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.CardListView.CardRenderer;
import nextapp.sp.ui.view.PaddedInfoTable;
import nextapp.sp.ui.view.meter.PieMeterWithLegend;
import nextapp.sp.util.FormatUtils;

public class StorageFragment extends LoadingFragment {

    /**
     * Snapshot of one path taken during loadData: filesystem stats, or null when they cannot be
     * read, plus whether the path exists and can be read or written.
     */
    private static class MountInfo {
        private final FilesystemStats stat;
        private final boolean exists;
        private final boolean readable;
        private final boolean writable;

        private MountInfo(String path) {
            FilesystemStats stat = null;
            try {
                stat = new FilesystemStats(path);
            } catch (IOException e) {
                // Ignored.
            }
            // A failed stat leaves stat null, which addStorageStats takes as no usage data.
            this.stat = stat;

            File file = new File(path);
            exists = file.exists();
            // A missing path is reported as neither readable nor writable.
            if (exists) {
                readable = file.canRead();
                writable = file.canWrite();
            } else {
                writable = false;
                readable = false;
            }
        }
    }

    /**
     * Keyed by path and filled for both volumes and mount points, so a path that is both is probed
     * twice and the later mount-point entry wins.
     */
    private Map<String, MountInfo> mountInfos;
    private Set<MountEntry> mounts;
    private Map<String, MountEntry> mountsByPath;
    private StorageRoot[] volumes;
    /**
     * Mount points left out of the other-filesystems group because another group already shows
     * them.
     */
    private Set<String> reservedPaths;

    /**
     * Card titled by a string resource for a fixed path; used for the Android system paths.
     */
    private void addLabeledPathRow(final int labelResId, final String path) {
        CardListView cardListView = getContentView();
        cardListView.addCard(new CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(getActivity());
                table.addTitleRow(labelResId);
                addStorageStats(table, path);
                MountEntry mount = mountsByPath.get(path);
                addMountDetails(table, mount);
                cardView.addView(table);
            }
        });
    }

    /**
     * Card headed by a plain-text label, here the mount point itself, for the remaining
     * filesystems.
     */
    private void addPathRow(final String label, final String path) {
        CardListView cardListView = getContentView();
        cardListView.addCard(new CardRenderer() {
            @Override
            public void render(CardView cardView) {
                PaddedInfoTable table = new PaddedInfoTable(getActivity());
                table.addSubheader(label);
                addStorageStats(table, path);
                MountEntry mount = mountsByPath.get(path);
                addMountDetails(table, mount);
                cardView.addView(table);
            }
        });
    }

    private void addVolumeRow(final StorageRoot volume) {
        CardListView cardListView = getContentView();
        cardListView.addCard(new CardRenderer() {
            @Override
            public void render(CardView cardView) {
                int labelResId;
                // Volumes that are neither user-external nor user-internal get the generic label.
                switch (volume.getConsumptionType()) {
                    case USER_EXTERNAL:
                        labelResId = R.string.device_storage_label_external;
                        break;
                    case USER_INTERNAL:
                        labelResId = R.string.device_storage_label_internal;
                        break;
                    default:
                        labelResId = R.string.device_storage_label_other;
                        break;
                }
                PaddedInfoTable table = new PaddedInfoTable(getActivity());
                table.addTitleRow(labelResId);
                addStorageStats(table, volume.getPath());
                MountEntry mount = mountsByPath.get(volume.getPath());
                addMountDetails(table, mount);
                cardView.addView(table);
            }
        });
    }

    /**
     * Rows are added in order and stop early: only the path when the path was never probed, access
     * only if the path exists, and usage rows only when stats were read and the total is nonzero.
     */
    private void addStorageStats(PaddedInfoTable table, String path) {
        Resources res = getResources();
        Context context = getContext();
        try {
            table.addRow(R.string.device_storage_prompt_path, path);

            MountInfo mountInfo = mountInfos.get(path);
            if (mountInfo == null) {
                return;
            }

            if (mountInfo.exists) {
                // Writable wins over readable: a writable path shows rw, a readable-only one ro,
                // and one with neither n/a.
                table.addRow(
                        R.string.device_storage_prompt_access,
                        mountInfo.writable ? R.string.device_storage_access_rw : (mountInfo.readable
                                ? R.string.device_storage_access_ro : R.string.device_storage_access_na));
            }

            if (mountInfo.stat == null) return;

            // A zero total gets an N/A capacity row instead of a pie and size rows.
            if (mountInfo.stat.totalBytes == 0L) {
                table.addRow(R.string.device_storage_prompt_capacity, R.string.generic_n_a);
                return;
            }

            PieMeterWithLegend meter = new PieMeterWithLegend(context);
            meter.setPieMeterSize(LayoutHelper.dpToPixels(context, 48));
            meter.setPieMeterThickness(LayoutHelper.dpToPixels(context, 8));
            meter.setColorsAndNames(
                    new int[]{getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.meter_generic_unused)},
                    new String[]{getString(R.string.device_storage_legend_used), getString(R.string.device_storage_legend_available)});
            // The pie splits used against available bytes: 6 GB used and 2 GB available draw a 3:1
            // split.
            meter.setValues(new float[]{mountInfo.stat.usedBytes, mountInfo.stat.availableBytes});
            table.addRow(R.string.device_storage_prompt_usage, meter);
            table.addRow(R.string.device_storage_prompt_used, FormatUtils
                    .formatSizeWithBytes(res, mountInfo.stat.usedBytes, false));
            table.addRow(R.string.device_storage_prompt_available, FormatUtils
                    .formatSizeWithBytes(res, mountInfo.stat.availableBytes, false));
            table.addRow(R.string.device_storage_prompt_capacity, FormatUtils
                    .formatSizeWithBytes(res, mountInfo.stat.totalBytes, false));
            // Block size is shown as a plain byte count, e.g. 4096 followed by the bytes unit.
            table.addRow(R.string.device_storage_prompt_block_size, mountInfo.stat.blockSize + " " + getString(R.string.units_bytes));
        } catch (RuntimeException e) {
            table.addTextRow(R.string.device_storage_error_stat);
        }
    }

    /**
     * Paths with no mount-table entry, such as a volume that is not itself a mount point, get no
     * mount rows.
     */
    private void addMountDetails(PaddedInfoTable table, MountEntry mount) {
        if (mount == null) return;
        table.addRow(R.string.device_storage_prompt_fs_type, mount.getFsType());
        table.addRow(R.string.device_storage_prompt_device, mount.getDevice());
        table.addRow(R.string.device_storage_prompt_attribues, mount.getOptions());
    }

    /**
     * Returns a new fragment with no arguments; it does not schedule anything itself.
     */
    public static StorageFragment scheduleContentRefresh() {
        return new StorageFragment();
    }

    @Override
    public void loadData() {
        // Without an attached context nothing is loaded and the fields stay null.
        Context context = getContext();
        if (context == null) return;

        MountTable.initialize();
        MountTable mountTable = MountTable.getInstance();
        // The TreeSet orders mounts by MountEntry's natural order, which sets the order of the
        // other-filesystems cards and keeps only one of any entries that compare equal.
        mounts = new TreeSet<MountEntry>(mountTable.getMounts());
        mountInfos = new HashMap<String, MountInfo>();

        volumes = StorageRoots.getInstance(context).getRoots();
        for (StorageRoot sv : volumes) {
            MountInfo mountInfo = new MountInfo(sv.getPath());
            mountInfos.put(sv.getPath(), mountInfo);
        }

        for (MountEntry mount : mounts) {
            MountInfo mountInfo = new MountInfo(mount.getMountPoint());
            mountInfos.put(mount.getMountPoint(), mountInfo);
        }

        // When two mounts share a mount point, the one later in set order replaces the earlier
        // here.
        mountsByPath = new HashMap<String, MountEntry>();
        for (MountEntry mount : mounts) {
            mountsByPath.put(mount.getMountPoint(), mount);
        }

        // The three system paths are always reserved; a volume path is added only when it is
        // itself a mount point, since only mount points are checked against this set.
        reservedPaths = new HashSet<String>();
        reservedPaths.add("/system");
        reservedPaths.add("/data");
        reservedPaths.add("/cache");
        for (StorageRoot sv : volumes) {
            String path = sv.getPath();
            MountEntry mountEntry = mountsByPath.get(path);
            if (mountEntry != null) {
                reservedPaths.add(path);
            }
        }
    }

    @Override
    public void buildContent() {
        CardListView cardListView = getContentView();

        cardListView.addTextResource(R.string.device_heading_user_storage);

        // Volume cards follow the order StorageRoots returns.
        for (StorageRoot volume : volumes) addVolumeRow(volume);

        cardListView.addTextResource(R.string.device_heading_android_system);

        addLabeledPathRow(R.string.device_storage_label_system, "/system");
        addLabeledPathRow(R.string.device_storage_label_data, "/data");
        addLabeledPathRow(R.string.device_storage_label_cache, "/cache");

        cardListView.addTextResource(R.string.device_heading_other_filesystems);

        // Every mount not in reservedPaths gets its own card, labelled with its mount point.
        for (MountEntry mount : mounts) {
            String mountPoint = mount.getMountPoint();
            if (reservedPaths.contains(mountPoint)) {
                // Omit reserved mounts
                continue;
            }
            addPathRow(mountPoint, mountPoint);
        }

        cardListView.updateAdapter();
    }
}
