/*
 * Expects FRPermissionUpgradeServiceImpl to give a role that holds the query item on one of four
 * fr forms that form's full item set. A role without query must keep only what it had. The run
 * must fail when no app numbered fr exists.
 */
package kd.fi.fr.upgradeservice;

import static kd.fi.fr.enums.PermissionItemEnum.COPY;
import static kd.fi.fr.enums.PermissionItemEnum.DISCARD;
import static kd.fi.fr.enums.PermissionItemEnum.EXPORT;
import static kd.fi.fr.enums.PermissionItemEnum.IMAGEVIEW;
import static kd.fi.fr.enums.PermissionItemEnum.IMPORT;
import static kd.fi.fr.enums.PermissionItemEnum.PUSH;
import static kd.fi.fr.enums.PermissionItemEnum.QUERY;
import static kd.fi.fr.enums.PermissionItemEnum.TRACKDOWN;
import static kd.fi.fr.enums.PermissionItemEnum.TRACKUP;
import static kd.fi.fr.enums.PermissionItemEnum.WORKFLOWVIEW;
import static kd.fi.fr.enums.PermissionItemEnum.WRITEOFF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fr.enums.PermissionItemEnum;

class FRPermissionUpgradeServiceImplTest {
    /**
     * The forms seeded for both roles; the success test checks every one of them.
     */
    private static final String[] FORMS = {"ssc_tallyapplybill", "fr_manualtallybill", "fr_glreim_paybill", "fr_glreim_recbill"};

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
    }

    /**
     * Reads the item ids one role has on one form of app-fr; role and form are joined straight
     * into the SQL text, so they must hold no quote.
     */
    private static Set<String> items(String role, String form) throws Exception {
        return new HashSet<>(TestDb.rows("select fpermitemid from t_stub_rolepermitem where froleid = '" + role
                + "' and fappid = 'app-fr' and fentityid = '" + form + "'"));
    }

    /**
     * Turns enum constants into their id strings so expected sets compare directly with items().
     */
    private static Set<String> ids(PermissionItemEnum... items) {
        return Stream.of(items).map(PermissionItemEnum::getId).collect(Collectors.toSet());
    }

    @Test
    void rolesHoldingQueryGainEachFormsItems() throws Exception {
        // The app with number fr and id app-fr is what the upgrade has to find; the second test
        // leaves it out and expects failure.
        TestDb.sql("insert into t_stub_app (fid, fnumber) values ('app-fr', 'fr')");
        for (String form : FORMS) {
            TestDb.sql("insert into t_stub_rolepermitem values ('reader', 'app-fr', '" + form + "', '" + QUERY.getId() + "')",
                    "insert into t_stub_rolepermitem values ('exporter', 'app-fr', '" + form + "', '" + EXPORT.getId() + "')");
        }

        UpgradeResult result = new FRPermissionUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        // Sets differ by form: the tally apply bill adds writeoff to the nine common items, the
        // pay bill drops copy and adds push, and the manual tally and rec bills get the common
        // nine.
        Set<String> common = ids(QUERY, COPY, IMPORT, EXPORT, DISCARD, IMAGEVIEW, WORKFLOWVIEW, TRACKUP, TRACKDOWN);
        Set<String> tally = new HashSet<>(common);
        tally.add(WRITEOFF.getId());
        assertEquals(tally, items("reader", "ssc_tallyapplybill"));
        assertEquals(common, items("reader", "fr_manualtallybill"));
        assertEquals(common, items("reader", "fr_glreim_recbill"));
        assertEquals(ids(QUERY, IMPORT, EXPORT, DISCARD, IMAGEVIEW, WORKFLOWVIEW, TRACKUP, TRACKDOWN, PUSH),
                items("reader", "fr_glreim_paybill"));
        // The exporter held export but not query, so it gains nothing on any form.
        for (String form : FORMS) {
            assertEquals(Collections.singleton(EXPORT.getId()), items("exporter", form));
        }
        // New rows keep the single app id app-fr rather than adding another.
        assertEquals(Arrays.asList("1"), TestDb.rows("select count(distinct fappid) from t_stub_rolepermitem"));
    }

    @Test
    void withoutTheFrAppTheUpgradeFails() {
        UpgradeResult result = new FRPermissionUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);

        assertFalse(result.isSuccess());
        assertTrue(result.getLog().contains("upgrade failed"));
    }
}
