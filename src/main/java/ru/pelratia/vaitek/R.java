package ru.pelratia.vaitek;

/** Small resource id holder. */
public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0b0000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f040006;
    }
}
