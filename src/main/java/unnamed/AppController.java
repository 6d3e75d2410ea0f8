package unnamed;

/**
 * The UI controller under the name many files call it by. The one instance is a MainCanvas;
 * every member is AppCanvas's.
 */
public class AppController extends AppCanvas {
	AppController() {
	}
}
