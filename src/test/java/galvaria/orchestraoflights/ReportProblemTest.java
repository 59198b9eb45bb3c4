/*
 * Walks the report form through its error paths and then a real send: empty fields fail, backing
 * out with text typed asks first, a send with no server listening fails, and one to a
 * SupportServer started in the test arrives as a single JSON report.
 */
package galvaria.orchestraoflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

import support.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {

    /** Empty fields are refused, leaving asks first, a server that is down fails the report, a running one takes it. */
    @Test
    public void theReportReachesTheSupportServer() throws Exception {
        Phone phone = new Phone("Home");
        phone.launch(Select.class);
        phone.open(ReportProblem.class);
        phone.tap("submit_btn", -1);
        Setup.await(phone, "Sending failed. Please try again.", 2);
        phone.tap("error_ok_image_btn", -1);

        phone.type("name_edittext", "Ann");
        phone.type("problem_edittext", "The lights blink");
        phone.back();
        Setup.await(phone, "Leave this page?", 2);
        phone.tap("cancel_image_btn", -1);

        phone.tap("submit_btn", -1);
        Setup.await(phone, "Sending failed. Please try again.", 10);
        phone.tap("error_ok_image_btn", -1);

        // Started only now, so the earlier submit found nothing listening on its port.
        SupportServer server = new SupportServer().start(SupportServer.PORT);
        try {
            phone.tap("submit_btn", -1);
            Setup.await(phone, "Thank you. Your report was sent.", 10);
            // Exactly one report, because the failed submits never reached this server.
            assertEquals(1, server.reports.size());
            assertTrue(server.reports.get(0), server.reports.get(0).contains("\"des\":\"The lights blink\""));
            phone.tap("error_ok_image_btn", -1);
            Setup.await(phone, "[Settings]", 2);
        } finally {
            // Stopped even when an assertion fails, so the port is free for other tests.
            server.stop();
        }
    }
}
