// Stand-in for the YC band SDK's custom test result (e.s.a.a.f_2); the app only names the type.
package e.s.a.a;

public class f_2 {
}
