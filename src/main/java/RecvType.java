/**
 * Three constants, Normal, Mainte and All, with no fields or methods.
 */
enum RecvType {
	Normal,
	Mainte,
	All,
}
