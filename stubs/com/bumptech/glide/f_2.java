// Stand-in for Glide's builder under the short name the code calls: it holds the decode format
// (field g) that a module sets; the real DecodeFormat comes from the Glide 3.7.0 jar.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2
{
   public DecodeFormat g = DecodeFormat.DEFAULT;
}
