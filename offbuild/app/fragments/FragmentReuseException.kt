/*
 * Runtime exception that carries the fragment it was raised for, alongside its message.
 */
package app.fragments

import androidx.fragment.app.Fragment

class FragmentReuseException(val fragment: Fragment, message: String) : RuntimeException(message)
