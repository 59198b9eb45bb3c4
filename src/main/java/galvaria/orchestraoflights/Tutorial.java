/*
 * Gives TextPage the tutorial page's id and text resource, from which TextPage builds the screen
 * and its title bar.
 */
package galvaria.orchestraoflights;

import Utility.TitleBarNumOfPage;

/**
 * Settings' tutorial page.
 */
public class Tutorial extends TextPage {

    @Override
    protected double getPage() {
        return TitleBarNumOfPage.getHubTutorial();
    }

    @Override
    protected int getText() {
        return R.string.page_text_tutorial;
    }
}
