package de.fenvozo.cavefizzer;

/**
 * What the game asks of its platform: ads, analytics and the games service. The platform's
 * launcher hands one in.
 */
public interface ActionResolver {
    void showAds(boolean show);

    void setTrackerScreenName(String screenName);

    boolean getSignedInGPGS();

    void loginGPGS();

    void submitScoreGPGS(int score);

    void unlockAchievementGPGS(String achievementId);

    void getLeaderboardGPGS();
}
