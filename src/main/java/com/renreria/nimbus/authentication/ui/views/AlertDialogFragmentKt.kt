@file:JvmName("AlertDialogFragmentKt")

package com.renreria.nimbus.authentication.ui.views

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * For fragment string argument params. Get a string or set a string and put in fragment arguments based on property name.
 *
 * @return
 */
internal fun stringArgumentDelegate(): ReadWriteProperty<Fragment, String?> =
  object : ReadWriteProperty<Fragment, String?> {

    // Null when there are no arguments or the key was never set.
    override fun getValue(thisRef: Fragment, property: KProperty<*>): String? {
      return thisRef.arguments?.getString(property.name)
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: String?) {
      // The Bundle is created on first write.
      if (thisRef.arguments == null) thisRef.arguments = Bundle()
      thisRef.arguments?.putString(property.name, value)
    }
  }
