// A screen GameCanvas runs: SplashScreen, TitleScreen or GameScene.
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
	void loadImages();

	void unload();

	void update();

	void draw(Graphics g);
}
