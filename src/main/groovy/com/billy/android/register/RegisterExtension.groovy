package com.billy.android.register

/**
 * The type of ApplicationTransform.extension. Nothing reads or sets a member of it yet.
 */
class RegisterExtension {
}
