// Stand-in for AndroidX CreationExtras.Empty; an empty object.
package extras

object EmptyExtras
