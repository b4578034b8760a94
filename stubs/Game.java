// Stand-in for the program the loader loads: run.sh and the tests encrypt its classes for Rs2Applet to decrypt and start.
public class Game
{
	public Game() {
		System.out.println("Game started " + getClass().getClassLoader().getClass().getName());
		new GameLoop().tick();
	}
}

class GameLoop
{
	void tick() {
		System.out.println("GameLoop loaded by " + getClass().getClassLoader().getClass().getName());
	}
}
