/*
 * A Runnable that holds two objects and an integer selector, and on run passes them to a static
 * NotificationsManager entry point. Selector 0 treats first as a RemoteMessage, any other selector
 * treats it as a Bundle, and second is the manager in both cases.
 */
package fi.selbenix.maggio.library.notifications;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

public final class NotificationsManager$$ExternalSyntheticLambda0 implements Runnable {

    public final int classId;
    public final Object first;
    public final Object second;

    public NotificationsManager$$ExternalSyntheticLambda0(Object first, int classId, Object second) {
        this.classId = classId;
        this.first = first;
        this.second = second;
    }

    public void run() {
        switch(classId) {
            case 0: {
                NotificationsManager.$r8$lambda$15xO4_C3prFy_2RI0ik9lDgjKas((RemoteMessage)first, (NotificationsManager)second);
                return;
            }
            // Every id other than 0 lands here, including the 3 used for Bundle messages.
            default: {
                NotificationsManager.$r8$lambda$J7BFpLNRyb15FzAjT_s5XMzn5Go((Bundle)first, (NotificationsManager)second);
                return;
            }
        }
    }
}
