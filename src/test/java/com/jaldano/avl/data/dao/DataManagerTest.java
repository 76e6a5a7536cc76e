/*
 * Exercises DataManager, the app's store for scan logs, their items, risky apps and blocked
 * numbers, through App.getDao() under Robolectric. The tests insert entities and read them back.
 * They check ordering, linking by record id, counting by danger level, deletion by package or
 * path, and handling of duplicates. DbSaveTask is also run inline to show that it writes a log
 * together with all its items and risks.
 */
package com.jaldano.avl.data.dao;

import static org.junit.Assert.assertEquals;

import com.jaldano.avl.App;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.data.dao.gen.BlockingNumber;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    /**
     * The app-wide instance, so rows written here are the ones the app itself reads.
     */
    private final DataManager dao = App.getDao();

    /**
     * Builds a risky-app row; level is the danger level that countAppInfoByType groups on.
     */
    private static ApkRecord risk(String pkg, String path, int level) {
        ApkRecord r = new ApkRecord();
        r.setPackageName(pkg);
        r.setPath(path);
        r.setDangerLevel(level);
        return r;
    }

    @Test
    public void aScanLogIsStoredWithItsItemsAndLogsComeNewestFirst() {
        InfoEntity first = new InfoEntity();
        first.setName("first");
        InfoEntity second = new InfoEntity();
        second.setName("second");
        // insertScanLog returns the new row's id, and setRecordId links items to their log by that
        // id.
        long firstId = dao.insertScanLog(first);
        dao.insertScanLog(second);
        GroupEntity item = new GroupEntity();
        item.setRecordId(firstId);
        item.setPath("/data/app/a.apk");
        item.setVirusName("Trojan/Android.AVLTest.a[prv]");
        dao.insertScanCells(Arrays.asList(item));

        List<InfoEntity> logs = dao.getScanLogs();
        // The later insert comes first because getScanLogs orders newest first.
        assertEquals("second", logs.get(0).getName());
        assertEquals("first", logs.get(1).getName());
        assertEquals("/data/app/a.apk", dao.getScanCells(firstId).get(0).getPath());
        // An id with no items gives an empty list.
        assertEquals(0, dao.getScanCells(firstId + 1).size());
    }

    @Test
    public void aSaveTaskKeepsEveryItemAndRiskAddedToIt() {
        GroupEntity a = new GroupEntity();
        GroupEntity b = new GroupEntity();
        InfoEntity log = new InfoEntity();
        // run() is called directly on the test thread, so the rows already exist when the asserts
        // read them.
        new com.jaldano.avl.clean.DbSaveTask().setRecord(log).addItem(a).addItem(b)
                .addRisk(risk("a.pkg", "/data/app/a.apk", 1)).addRisk(risk("b.pkg", "/data/app/b.apk", 2)).run();
        // No record id was set on either item here, yet both are found under the newest log's id.
        assertEquals(2, dao.getScanCells(dao.getScanLogs().get(0).getId()).size());
        assertEquals(2, dao.getAppInfos().size());
    }

    @Test
    public void riskyAppsAreCountedByLevelAndDeletedByPackageOrPath() {
        // The third row has no package, only a path.
        dao.insertAppInfos(Arrays.asList(risk("a.pkg", "/data/app/a.apk", 1), risk("b.pkg", "/data/app/b.apk", 2),
                risk(null, "/sdcard/c.apk", 2)));
        assertEquals(1, dao.countAppInfoByType(1));
        assertEquals(2, dao.countAppInfoByType(2));

        dao.deleteAppInfoByPackageName("b.pkg");
        // The row with a null package is removed by its path. The empty key that follows matches
        // nothing, so a.pkg's row is still left afterwards.
        dao.deleteAppInfoByKey("/sdcard/c.apk");
        dao.deleteAppInfoByKey("");
        assertEquals(0, dao.countAppInfoByType(2));
        assertEquals("a.pkg", dao.getAppInfos().get(0).getPackageName());
    }

    @Test
    public void aBlockedNumberIsAddedOnceAndDeleted() {
        BlockingNumber number = new BlockingNumber();
        number.setNumber("5551234");
        dao.addBlockingNumber(number);
        BlockingNumber again = new BlockingNumber();
        again.setNumber("5551234");
        dao.addBlockingNumber(again);
        // The second add of the same number is ignored, leaving one row.
        assertEquals(1, dao.getBlockingNumbers().size());

        dao.deleteBlockingNumbersByNumber("5551234");
        assertEquals(0, dao.getBlockingNumbers().size());
    }
}
