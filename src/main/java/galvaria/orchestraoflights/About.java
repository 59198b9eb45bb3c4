/*
 * Gives TextPage the legal page's id and text resource, from which TextPage builds the screen and
 * title bar.
 */
package galvaria.orchestraoflights;

import Utility.TitleBarNumOfPage;

/**
 * Settings' legal page.
 */
public class About extends TextPage {

    @Override
    protected double getPage() {
        return TitleBarNumOfPage.getLEGAL();
    }

    @Override
    protected int getText() {
        return R.string.page_text_legal;
    }
}
