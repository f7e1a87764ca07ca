// Stand-in for the clear-credential callback under a second name (CredentialCallback); it is androidx.credentials.c_2 over errors.ErrorType.
package br.com.alvolio.entrega

typealias CredentialCallback = androidx.credentials.c_2<errors.ErrorType>
