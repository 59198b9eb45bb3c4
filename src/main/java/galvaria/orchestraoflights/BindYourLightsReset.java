package galvaria.orchestraoflights;

import Utility.TitleBarNumOfPage;

/**
 * The reset of the lights that BindYourLights offers when it finds none: ResetLights' job, which
 * returns to BindYourLights instead of ManageProducts.
 */
public class BindYourLightsReset extends ResetLights {

    @Override
    protected double getPage() {
        return TitleBarNumOfPage.getBindYourLightsReset();
    }

    @Override
    public void setIntent(Class cc) {
        super.setIntent(cc == ManageProducts.class ? BindYourLights.class : cc);
    }
}
