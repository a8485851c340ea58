/*
 * Starts the game in an 800x480 desktop window through LWJGL and hands it a StandInActionResolver
 * for its ads, analytics and games-service calls.
 */
package de.fenvozo.cavefizzer.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import de.fenvozo.cavefizzer.CaveFizzer;

public class DesktopLauncher {
    public static void main(String[] arg) {
        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.width = 800;
        config.height = 480;
        new LwjglApplication(new CaveFizzer(new StandInActionResolver()), config);
    }
}
