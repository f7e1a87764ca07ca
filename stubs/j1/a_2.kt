// Stand-in for Firebase's Provider (j1.a_2); it is inject.ProviderCallback.
package j1

typealias a_2 = inject.ProviderCallback
