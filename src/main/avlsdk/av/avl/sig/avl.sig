# <md5 of a file> <virus name: Family/Scope.Group.Item[tags]>
6e221a520c3fe059743bea84ac64b71e Trojan/Android.AVLTest.a[prv,spr]
7702100e2b97b2803c29e0d0776cc359 RiskWare/Android.AVLTest.b[ads]
