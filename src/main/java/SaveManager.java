/**
 * Created once by GameCanvas. All saving is done inline in GameCanvas through the record store
 * "sammu", so this holds nothing.
 */
public final class SaveManager {
}
