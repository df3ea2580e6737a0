package com.drarivio.briefcase.activities.sso;

/**
 * Single sign-on web view; its login URL comes in EXTRA_LOGIN_URL ("LoginUrl").
 */
public class OcProActivity extends SsoWebViewActivity {
}
