package com.wm.app.tn.onboarding;

/**
 * Constants shared by the onboarding classes.
 */
public interface OnboardingConstants {
}
