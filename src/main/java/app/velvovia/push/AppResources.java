/*
 * Holds build-assigned integer IDs for four string resources in a nested class named string. Both
 * classes have private constructors, so neither can be instantiated.
 */
package app.velvovia.push;

/**
 * Идентификаторы строковых ресурсов приложения, присвоенные сборкой.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class string {
        public static final int gcm_defaultSenderId = 2131755083;
        public static final int google_api_key = 2131755084;
        public static final int google_app_id = 2131755085;
        public static final int project_id = 2131755195;

        private string() {
        }
    }
}
