/*
 * An empty subclass of FirebaseInstanceIdService that keeps all inherited behaviour.
 */
package ar.com.garveto.emobi.locator;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

}
