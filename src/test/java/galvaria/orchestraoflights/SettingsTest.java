/*
 * Opens each Settings page in turn and returns with its back arrow, then checks that reporting a
 * problem asks before leaving and opens the chat through a view intent.
 */
package galvaria.orchestraoflights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Each page opens and its back arrow returns; "report a problem" asks, then opens the support chat. */
    @Test
    public void pagesAndTheSupportChat() throws Exception {
        Phone phone = new Phone("Home");
        phone.launch(Select.class);
        phone.tap("setting_textView", -1);
        // Each pair is the entry to tap and the screen marker that await then waits for.
        String[][] pages = {{"tutorial_textView", "[Tutorial]"}, {"legal_textView", "[About]"},
                {"qsg_textView", "[QSGActivity]"}, {"faq_textView", "[FAQActivity]"}};
        for (String[] page : pages) {
            phone.tap(page[0], -1);
            Setup.await(phone, page[1], 2);
            phone.tap("about_image", -1);
            Setup.await(phone, "[Settings]", 2);
        }
        phone.tap("report_a_problem_textView", -1);
        Setup.await(phone, "Leave this page?", 2);
        phone.tap("back_ok_image_btn", -1);
        // The phone reports the intent it was asked to open, with its action and address.
        Setup.await(phone, "[opens] android.intent.action.VIEW https://direct.lc.chat/YOUR_LICENSE_ID/4", 2);
    }
}
