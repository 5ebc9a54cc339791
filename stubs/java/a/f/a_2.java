/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a media renderer. Its transport state lives with the object (see a.b.c.a.a_2).
 */
package a.f;

public class a_2 extends a.e_2 {
}
