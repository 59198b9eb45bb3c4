/*
 * Gives TextPage the FAQ page's id and text resource, from which TextPage builds the screen and
 * its title bar.
 */
package galvaria.orchestraoflights;

import Utility.TitleBarNumOfPage;

/**
 * Settings' frequently asked questions.
 */
public class FAQActivity extends TextPage {

    @Override
    protected double getPage() {
        return TitleBarNumOfPage.getHubFaq();
    }

    @Override
    protected int getText() {
        return R.string.page_text_faq;
    }
}
