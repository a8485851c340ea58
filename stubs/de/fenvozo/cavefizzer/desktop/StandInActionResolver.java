/*
 * A stand-in, not the real thing: ads, analytics and the games service (sign-in, leaderboard,
 * achievements) are outside services that are not rebuilt here. This class only logs what the
 * game asks of them, is signed out until loginGPGS() is called, and keeps the best score
 * submitted.
 */
package de.fenvozo.cavefizzer.desktop;

import com.badlogic.gdx.Gdx;

import de.fenvozo.cavefizzer.ActionResolver;

public class StandInActionResolver implements ActionResolver {
    private static final String TAG = "ActionResolver";
    private boolean signedIn;
    private int bestScore;

    @Override
    public void showAds(boolean show) {
        Gdx.app.log(TAG, "showAds(" + show + ")");
    }

    @Override
    public void setTrackerScreenName(String screenName) {
        Gdx.app.log(TAG, "setTrackerScreenName(" + screenName + ")");
    }

    @Override
    public boolean getSignedInGPGS() {
        return signedIn;
    }

    @Override
    public void loginGPGS() {
        Gdx.app.log(TAG, "loginGPGS()");
        signedIn = true;
    }

    @Override
    public void submitScoreGPGS(int score) {
        Gdx.app.log(TAG, "submitScoreGPGS(" + score + ")");
        bestScore = Math.max(bestScore, score);
    }

    @Override
    public void unlockAchievementGPGS(String achievementId) {
        Gdx.app.log(TAG, "unlockAchievementGPGS(" + achievementId + ")");
    }

    @Override
    public void getLeaderboardGPGS() {
        Gdx.app.log(TAG, "getLeaderboardGPGS(): best score " + bestScore);
    }
}
