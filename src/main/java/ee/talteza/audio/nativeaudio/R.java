package ee.talteza.audio.nativeaudio;

public final class R {

    private R() {
    }

    public static final class string {

        public static int my_string = 0x7f120107;

        private string() {
        }
    }
}
