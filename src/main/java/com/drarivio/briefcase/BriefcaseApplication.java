package com.drarivio.briefcase;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.views.KioskActionHandler;
import com.drarivio.briefcase.views.KioskActionHandlerBriefcase;

/**
 * The Briefcase app: the Drarivio UI with the Briefcase kiosk actions.
 */
public class BriefcaseApplication extends DrarivioApplication {

    @Override
    public KioskActionHandler getKioskActionHandler() {
        return new KioskActionHandlerBriefcase();
    }
}
