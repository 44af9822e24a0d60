// Stand-in for media3's AudioAttributes (not served): only the members this code calls.
package player;

public class AudioSettings {
}
