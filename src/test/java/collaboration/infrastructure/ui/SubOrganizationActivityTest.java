/*
 * Walks SubOrganizationActivity down the organization tree from the top level, opened with the
 * empty Guid as organizationId. Opening a department starts another SubOrganizationActivity for a
 * result. Picking a user there sets a result intent with pickUserId and name, and the parent, on
 * receiving it, passes the same result on and finishes. The second test opens the top level twice
 * and checks that the department list loads both times.
 */
package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testsupport.Wait;

/** Browsing the organization tree and picking a user from it. */
@RunWith(RobolectricTestRunner.class)
public class SubOrganizationActivityTest {
    @Test
    public void opensADepartmentAndPicksOneOfItsUsers() {
        StubServer.shared().reset();
        Colleagues.signIn(2, "王五");
        Guid zhang = Colleagues.add("13500000002", 1, "张三");
        // isForPickingUser turns on the picking path that the rest of this test follows.
        Intent top = new Intent(RuntimeEnvironment.getApplication(), SubOrganizationActivity.class)
                .putExtra("organizationId", Guid.empty).putExtra("organizationName", "兔拼车").putExtra("isForPickingUser", true);
        SubOrganizationActivity activity = Robolectric.buildActivity(SubOrganizationActivity.class, top).setup().get();
        ListView groups = (ListView) activity.findViewById(R.id.group_list);
        // The top level shows two departments once loaded.
        Wait.until(() -> groups.getCount() == 2);
        groups.performItemClick(null, 0, 0);
        // The tap starts the child for a result, with the department's name and UserOnly set in
        // its intent.
        Intent drivers = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("车主", drivers.getStringExtra("organizationName"));
        assertTrue(drivers.getBooleanExtra("UserOnly", false));

        SubOrganizationActivity department = Robolectric.buildActivity(SubOrganizationActivity.class, drivers).setup().get();
        ListView users = (ListView) department.findViewById(R.id.user_list);
        // The user list gets its adapter asynchronously; zhang is that department's only user.
        Wait.until(() -> users.getAdapter() != null && users.getCount() == 1);
        users.performItemClick(null, 0, 0);
        // Tapping the user sets RESULT_OK with that user's id and name.
        assertEquals(Activity.RESULT_OK, shadowOf(department).getResultCode());
        assertEquals(zhang, shadowOf(department).getResultIntent().getSerializableExtra("pickUserId"));
        assertEquals("张三", shadowOf(department).getResultIntent().getStringExtra("name"));
        // the pick goes on up to the level that was asked
        shadowOf(activity).receiveResult(drivers, Activity.RESULT_OK, shadowOf(department).getResultIntent());
        // receiveResult hands the child's result to the parent, which finishes with the same
        // pickUserId.
        assertTrue(activity.isFinishing());
        assertEquals(zhang, shadowOf(activity).getResultIntent().getSerializableExtra("pickUserId"));
    }

    @Test
    public void showsTheSameDepartmentsWhenOpenedAgain() {
        // StubServer is not reset here; the check is only on the department count.
        Colleagues.signIn(2, "赵六");
        Intent top = new Intent(RuntimeEnvironment.getApplication(), SubOrganizationActivity.class)
                .putExtra("organizationId", Guid.empty).putExtra("organizationName", "兔拼车");
        // Two separate activities built from the same intent must each reach two departments, so a
        // second load that lost or doubled entries would make the wait time out.
        for (int visit = 0; visit < 2; visit++) {
            ListView groups = (ListView) Robolectric.buildActivity(SubOrganizationActivity.class, top).setup().get()
                    .findViewById(R.id.group_list);
            Wait.until(() -> groups.getCount() == 2);
        }
    }
}
