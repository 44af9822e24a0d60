// Stand-in for flutter_image_compress's error reply C2.f_2 (not served): only the members this code calls.
package C2;

public class f_2 {
    public static void b(c_2 call, String code, String message) {
        call.main.post(() -> call.result.error(code, message, null));
    }
}
