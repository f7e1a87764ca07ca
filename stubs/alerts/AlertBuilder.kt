// Stand-in for AppCompat's AlertDialog.Builder under a second name (alerts.AlertBuilder); a typealias of b0.b_2.
package alerts

typealias AlertBuilder = b0.b_2
