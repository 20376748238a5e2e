// Stand-in for the UC game SDK (a sign-in and billing service, not rebuilt): the game's settings for initSdk.
package cn.gundam.sdk.shell.open;

public class ParamInfo {
    private int gameId;
    private UCOrientation orientation;

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }
}
