// Stand-in for AppCompat's AlertParams under a second name (compat.AlertParams); a typealias of g.c_2.
package compat

typealias AlertParams = g.c_2
