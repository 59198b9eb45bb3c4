/*
 * Gives TextPage the quick start guide's page id and text resource, from which TextPage builds the
 * screen and title bar.
 */
package galvaria.orchestraoflights;

import Utility.TitleBarNumOfPage;

/**
 * Settings' quick start guide.
 */
public class QSGActivity extends TextPage {

    @Override
    protected double getPage() {
        return TitleBarNumOfPage.getHubGuide();
    }

    @Override
    protected int getText() {
        return R.string.page_text_qsg;
    }
}
