// Stand-in for Glide's module interface under the short name the code calls: a(builder) lets
// the app's module set its options on Glide's builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2
{
   void a(f_2 builder);
}
