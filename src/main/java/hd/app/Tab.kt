package hd.app

/** The app's tabs. */
enum class Tab { HOME, NOW, CHARTS, CYCLES, COMPOSITE, PENTA, DREAM, FOLDERS, PURCHASES, SETTINGS, ACCOUNT, ABOUT }
