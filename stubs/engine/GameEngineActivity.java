// Stand-in for the game engine's activity (the engine is the host and is not rebuilt). The
// manifest gives it a legacy no-title theme, as an engine's player activity has.
package engine;

import android.app.Activity;

public class GameEngineActivity extends Activity {
}
