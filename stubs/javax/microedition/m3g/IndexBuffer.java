// Stand-in for the JSR 184 class: the triangles a render call draws, here nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
