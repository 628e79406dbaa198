package ai.alrara.subcast.mobileplugin;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_stat_snip = 2131165336;
        public static int ic_stat_subcast = 2131165337;

        private drawable() {
        }
    }

    public static final class xml {
        public static int subcast_file_paths = 2131886082;

        private xml() {
        }
    }
}
