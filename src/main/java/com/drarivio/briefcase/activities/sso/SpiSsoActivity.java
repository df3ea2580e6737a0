package com.drarivio.briefcase.activities.sso;

/**
 * Single sign-on web view for SPI: signs in through EXTRA_LOGIN_URL ("LoginUrl"), then shows
 * EXTRA_SUCCESS_URL ("SuccessUrl").
 */
public class SpiSsoActivity extends SsoWebViewActivity {
}
