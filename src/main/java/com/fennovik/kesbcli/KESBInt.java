/*
 * Mutable long holder through which native calls can hand back a value.
 */
package com.fennovik.kesbcli;

 public class KESBInt
{
	public long x;
	
	public KESBInt(){
		this.x=0;
	}
	public long getX()
	{
		return this.x;
	}

	public void setX(long s)
	{
		this.x = s;
	}
}
